component persistent="true" entityname="Same" {
	property name="id" fieldtype="id";
}
