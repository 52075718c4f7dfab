component persistent="true" readOnly="true" schema="PUBLIC" catalog="MAP" {
	property name="id" fieldtype="id" generator="increment";
	property name="desc";
}
