component persistent="true" {
	property name="id" fieldtype="id" generator="assigned";
	property name="label";
	property name="wrap";
}
