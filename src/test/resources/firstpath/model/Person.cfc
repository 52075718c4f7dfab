component persistent="true" table="PERSON" {
	property name="id" fieldtype="id" generator="increment";
	property name="name" length="40";
	property name="age" ormtype="integer";
}
