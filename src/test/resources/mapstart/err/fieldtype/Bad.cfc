component persistent="true" {
	property name="x" fieldtype="bogus";
}
