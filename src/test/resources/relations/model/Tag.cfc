component persistent="true" {
	property name="id" fieldtype="id" generator="increment";
	property name="name";
	property name="creator" fieldtype="many-to-one" cfc="Artist" fkcolumn="CREATOR" mappedBy="name";
	property name="albums" fieldtype="many-to-many" cfc="Album" linkTable="ALBUM_TAG" inverse="true";
}
