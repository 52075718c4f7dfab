component persistent="true" table="ART" {
	property name="id" fieldtype="id" generator="native";
	property name="artName" length="100";
	property name="price" ormtype="big_decimal";
	property name="artist" fieldtype="many-to-one" cfc="Artist" fkcolumn="ARTISTID";
}
