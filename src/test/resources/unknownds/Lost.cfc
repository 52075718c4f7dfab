component persistent="true" datasource="sds_nowhere" {
	property name="id" fieldtype="id" ormtype="integer" generator="assigned";
}
