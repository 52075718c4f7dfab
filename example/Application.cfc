component {
	this.name = "artgallery";
	this.datasource = "artgallery";
	this.ormenabled = true;
	this.ormsettings = {dbcreate="dropcreate", cfclocation="model"};
}
