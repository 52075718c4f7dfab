component persistent="true" {
	property name="id" fieldtype="id" generator="assigned";
	property name="name" length="30";
}
