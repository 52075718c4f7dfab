component persistent="true" table="NOTE" datasource="sds_b" {
	property name="id" fieldtype="id" ormtype="integer" generator="assigned";
	property name="text" length="40";
}
