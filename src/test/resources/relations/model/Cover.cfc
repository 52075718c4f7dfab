component persistent="true" {
	property name="id" fieldtype="id" generator="increment";
	property name="colour";
	property name="album" fieldtype="one-to-one" cfc="Album" mappedBy="cover";
}
