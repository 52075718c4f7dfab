component persistent="true" {
	property name="id" fieldtype="id" ormtype="integer" generator="foreign" params="{property='artist'}";
	property name="text";
	property name="artist" fieldtype="one-to-one" cfc="Artist" constrained="true";
}
