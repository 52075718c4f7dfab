component persistent="true" discriminatorColumn="kind" discriminatorValue="vehicle" {
	property name="id" fieldtype="id" generator="increment";
	property name="wheels" ormtype="int";
}
