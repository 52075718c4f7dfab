insert into BOOK (id, title) values (100, 'from script');
