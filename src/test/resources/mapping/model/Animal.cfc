component persistent="true" extends="Base" {
	property name="name";
	property name="born" fieldtype="timestamp";
}
