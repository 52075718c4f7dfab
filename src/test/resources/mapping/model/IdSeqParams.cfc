component persistent="true" {
	property name="id" fieldtype="id" generator="sequence" params="{sequence='MAP_SEQ2', initial_value=50}" ormtype="long";
	property name="name";
}
