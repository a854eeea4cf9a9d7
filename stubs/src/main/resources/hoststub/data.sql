-- Stand-in for the host's sample data (users), executed at every start of hoststub.Main.
merge into users (username, firstname, lastname) key (username) values ('admin', 'Jan', 'Kowalski');
merge into users (username, firstname, lastname) key (username) values ('anowak', 'Anna', 'Nowak');
