component persistent="true" {
	property name="id" fieldtype="id" ormtype="integer" generator="assigned";
	property name="name";
	property name="author";
}
