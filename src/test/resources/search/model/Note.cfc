component persistent="true" entityname="Memo" {
	property name="id" fieldtype="id" ormtype="integer" generator="assigned";
	property name="text";
}
