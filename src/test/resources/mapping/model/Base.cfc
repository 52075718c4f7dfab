component mappedSuperClass="true" {
	property name="id" fieldtype="id" generator="increment";
	property name="created" ormtype="int";
}
