component {
	function preInsert(entity) {}
}
