component persistent="true" {
	property name="t" fieldtype="many-to-one" cfc="shared.Tgt" cascade="explode";
}
