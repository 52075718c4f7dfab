component persistent="true" table="CR_WORK" cacheuse="read-only" {
	property name="id" fieldtype="id" ormtype="integer" generator="assigned";
	property name="title";
}
