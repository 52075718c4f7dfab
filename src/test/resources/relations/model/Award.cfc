component persistent="true" {
	property name="id" fieldtype="id" generator="increment";
	property name="name";
	property name="winner" fieldtype="many-to-one" cfc="Artist" linkTable="ARTIST_AWARD";
}
