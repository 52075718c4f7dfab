component persistent="true" {
	property name="isbn" fieldtype="id";
	property name="num" fieldtype="id" ormtype="integer";
	property name="note";

	function init() {
	}
}
