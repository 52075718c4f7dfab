component persistent="true" table="GADGETS" {
	property name="id" fieldtype="id" generator="increment";
	property name="ver" fieldtype="version";
	property name="label" column="LABEL_TEXT" length="30" notnull="true" unique="true";
	property name="price" ormtype="big_decimal" precision="10" scale="2";
	property name="first" uniquekey="uk_pair";
	property name="second" uniquekey="uk_pair";
	property name="code" index="ix_code";
	property name="status" dbdefault="'new'" insert="false" generated="insert";
	property name="note" sqltype="varchar" length="12";
	property name="memo" sqltype="varchar(7)";
	property name="labelLen" formula="length(LABEL_TEXT)" ormtype="int";
	property name="frozen" update="false";
	property name="body" ormtype="text" lazy="true";
	property name="qty" type="numeric";
	property name="made" type="date";
	property name="ok" type="boolean";
	property name="size" ormtype="int";
	property name="extra" table="GADGET_EXTRA" joinColumn="GADGETID";
	property name="parts" fieldtype="embedded" cfc="Parts";
	property name="tags" fieldtype="collection" type="array" table="GADGET_TAG" fkcolumn="GADGETID" elementColumn="TAG" elementType="string";
	property name="props" fieldtype="collection" type="struct" table="GADGET_PROP" fkcolumn="GADGETID" structKeyColumn="K" structKeyType="string" elementColumn="V" elementType="string";
}
