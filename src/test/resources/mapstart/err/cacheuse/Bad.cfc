component persistent="true" cacheuse="forever" {
	property name="id" fieldtype="id";
}
