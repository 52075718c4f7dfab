component persistent="true" {
	property name="id" fieldtype="id" generator="sequence" sequence="MAP_SEQ" ormtype="long";
	property name="name";
}
