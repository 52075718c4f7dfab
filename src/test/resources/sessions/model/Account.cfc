component persistent="true" table="ACCOUNT" {
	property name="id" fieldtype="id" ormtype="integer" generator="assigned";
	property name="owner" length="20" notnull="true";
}
