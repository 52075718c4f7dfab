component persistent="true" {
	property name="t" fieldtype="collection" table="TS" fkcolumn="B";
}
