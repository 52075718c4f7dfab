component persistent="true" {
	property name="id" fieldtype="id" generator="identity";
	property name="name";
}
