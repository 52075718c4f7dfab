component {
	this.name = "events";
}
