component persistent="true" table="PETS" {
	property name="petId";
	property name="name";
	property name="weight";
	property name="owner" fieldtype="many-to-one" cfc="Owner";
}
