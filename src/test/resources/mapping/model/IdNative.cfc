component persistent="true" {
	property name="id" fieldtype="id" generator="native" unsavedValue="0";
	property name="name";
}
