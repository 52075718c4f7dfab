component persistent="true" {
	property name="a" fieldtype="id" ormtype="int";
	property name="b" fieldtype="id" ormtype="string" length="5";
	property name="name";
}
