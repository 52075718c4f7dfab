component persistent="true" {
	property name="x" generated="sometimes";
}
