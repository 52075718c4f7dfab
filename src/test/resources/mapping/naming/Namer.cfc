component {
	function getTableName(name) {}
	function getColumnName(name) {}
}
