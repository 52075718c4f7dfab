component persistent="true" extends="Missing" {
	property name="x";
}
