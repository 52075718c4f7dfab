component persistent="true" {
	property name="id" fieldtype="id" generator="assigned" ormtype="string" length="10";
	property name="name";
}
