component persistent="true" {
	property name="id" fieldtype="id" generator="foreign" property="owner" ormtype="int";
	property name="owner" fieldtype="one-to-one" cfc="IdNative" constrained="true";
	property name="name";
}
