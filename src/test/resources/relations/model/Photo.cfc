component persistent="true" {
	property name="id" fieldtype="id" generator="increment";
	property name="caption";
	property name="owner" fieldtype="many-to-one" cfc="Artist";
}
