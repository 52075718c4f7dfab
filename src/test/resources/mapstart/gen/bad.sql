-- seed rows
insert into TOY (id, name) values (100, 'seeded');
insert into TOY (id, nome)
  values (101, 'x');
