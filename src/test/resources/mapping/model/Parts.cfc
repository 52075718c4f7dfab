component embedded="true" {
	property name="width" ormtype="int";
	property name="height" ormtype="int";
}
