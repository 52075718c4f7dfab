component persistent="true" table="BOOK" {
	property name="id" fieldtype="id" ormtype="integer" generator="assigned";
	property name="title" length="40";
}
