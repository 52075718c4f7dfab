component persistent="true" {
	property name="t" fieldtype="many-to-many" cfc="shared.Tgt";
}
