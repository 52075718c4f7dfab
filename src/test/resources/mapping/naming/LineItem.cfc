component persistent="true" {
	property name="lineId" fieldtype="id" generator="increment";
	property name="unitPrice" ormtype="int";
}
