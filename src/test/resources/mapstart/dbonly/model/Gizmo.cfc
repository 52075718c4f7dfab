component persistent="true" table="GIZMO" {
}
