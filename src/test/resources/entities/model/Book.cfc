component persistent="true" table="BOOK" ormInitMethod="setup" {
	property name="id" fieldtype="id" generator="native";
	property name="title" length="80";
	property name="pages" ormtype="integer";
	property name="status" default="draft";
	property name="publisher" fieldtype="many-to-one" cfc="Publisher" fkcolumn="PUBLISHERID" lazy="true";

	function setup() {
	}
}
