component persistent="true" table="ARTISTS" {
	property name="id" fieldtype="id" generator="native";
	property name="firstName" length="50";
	property name="lastName" length="50";
	property name="arts" fieldtype="one-to-many" cfc="Art" fkcolumn="ARTISTID" type="array" singularName="art" cascade="all" inverse="true";
}
