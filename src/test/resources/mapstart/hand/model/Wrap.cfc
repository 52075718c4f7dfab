component embedded="true" {
	property name="paper";
}
