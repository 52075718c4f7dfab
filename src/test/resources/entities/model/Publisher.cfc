component persistent="true" initmethod="start" {
	property name="id" fieldtype="id" generator="increment";
	property name="name";

	function start() {
	}
}
