component persistent="true" {
	property name="t" fieldtype="collection" table="TS" elementcolumn="T";
}
