component persistent="true" table="ENTRY" datasource="sessions_b" {
	property name="id" fieldtype="id" ormtype="integer" generator="assigned";
	property name="owner" length="20";
}
