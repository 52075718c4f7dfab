component persistent="true" table="ITEM" {
	property name="id" fieldtype="id" ormtype="integer" generator="assigned";
	property name="name" length="40";
	property name="qty" ormtype="integer";
}
