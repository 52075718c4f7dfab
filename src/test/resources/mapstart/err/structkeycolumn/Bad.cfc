component persistent="true" {
	property name="t" fieldtype="one-to-many" cfc="shared.Tgt" fkcolumn="B" type="struct";
}
