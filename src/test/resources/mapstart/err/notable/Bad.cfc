component persistent="true" table="GHOST" {
	property name="id" fieldtype="id";
}
