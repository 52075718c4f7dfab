component embedded="true" {
	property name="width" ormtype="int" unique="true" uniquekey="uk_wide";
	property name="height" ormtype="int";
}
