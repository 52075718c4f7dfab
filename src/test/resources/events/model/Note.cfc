component persistent="true" table="EVNOTE" {
	property name="id" fieldtype="id" generator="increment";
	property name="title" length="40";
	property name="state" length="20";

	function preInsert() {}
	function postInsert() {}
	function preUpdate(oldData) {}
	function postUpdate() {}
	function preDelete() {}
	function postDelete() {}
	function preLoad() {}
	function postLoad() {}
}
