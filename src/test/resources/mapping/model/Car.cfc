component persistent="true" extends="Vehicle" table="Vehicle" discriminatorValue="car" {
	property name="seats" ormtype="int";
}
