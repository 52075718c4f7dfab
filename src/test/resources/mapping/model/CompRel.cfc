component persistent="true" {
	property name="owner" fieldtype="id,many-to-one" cfc="IdNative" fkcolumn="OWNERID";
	property name="pos" fieldtype="id" ormtype="int";
	property name="name";
	property name="key" fieldtype="many-to-one" cfc="CompKey" fkcolumn="KEYA,KEYB";
}
