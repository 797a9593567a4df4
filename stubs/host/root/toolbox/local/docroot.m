function folder = docroot()
% Stand-in for the host's function docroot: the folder of the host's documentation, "help" in the
% host root (the folder that the desktop's help services name too).
folder = fullfile(fileparts(fileparts(fileparts(mfilename('fullpath')))), 'help');
end
