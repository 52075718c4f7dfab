component persistent="true" {
	property name="id" length="8";
	property name="name";
}
