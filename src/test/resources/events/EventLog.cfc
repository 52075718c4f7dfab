component implements="cfide.orm.IEventHandler" {
	function preLoad(entity) {}
	function postLoad(entity) {}
	function preInsert(entity) {}
	function postInsert(entity) {}
	function preUpdate(entity, oldData) {}
	function postUpdate(entity) {}
	function preDelete(entity) {}
	function postDelete(entity) {}
	function preFlush(entities) {}
	function postFlush(entities) {}
}
