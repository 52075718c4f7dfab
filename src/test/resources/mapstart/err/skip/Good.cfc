component persistent="true" {
	property name="id" fieldtype="id";
}
